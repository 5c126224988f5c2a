package com.evlerix.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        SongEntity::class, FavoriteEntity::class, HistoryEntity::class, PlaylistEntity::class,
        PlaylistItemEntity::class, SavedArtistEntity::class, SavedAlbumEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class EvlerixDatabase : RoomDatabase() {
    abstract fun dao(): EvlerixDao

    companion object {
        @Volatile private var instance: EvlerixDatabase? = null

        fun getInstance(context: Context): EvlerixDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, EvlerixDatabase::class.java, "evlerix.db")
                .build().also { instance = it }
        }
    }
}
