package com.evlerix.app.ui.screens

// ── Player Tabs ──────────────────────────────────────────────

enum class PlayerTab { PLAYER, LYRICS, EQUALIZER, QUEUE }
