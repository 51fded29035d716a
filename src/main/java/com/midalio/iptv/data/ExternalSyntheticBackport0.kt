package com.midalio.iptv.data
