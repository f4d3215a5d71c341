package com.evtatra.ac.api.v2

import androidx.annotation.Keep

/** The client's VIP section; the app reads none of its keys. */
@Keep
class Vip
