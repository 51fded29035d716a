/*
 * Declares three VlcDecode constants, AUTO, HW and SW, carrying no data.
 */
package com.midalio.iptv.data

enum class VlcDecode { AUTO, HW, SW }
