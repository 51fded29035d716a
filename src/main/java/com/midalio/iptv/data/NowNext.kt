package com.midalio.iptv.data

/** Aktualny/następny program dla kanału. null = brak danych. */
data class NowNext(val now: EpgProgramme? = null, val next: EpgProgramme? = null)
