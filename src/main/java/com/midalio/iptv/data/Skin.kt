package com.midalio.iptv.data

// ---------- Modele danych ----------

enum class Skin { KLASYCZNY, NOC, KAMELEON }
