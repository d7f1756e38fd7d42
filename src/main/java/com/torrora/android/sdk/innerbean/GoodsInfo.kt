package com.torrora.android.sdk.innerbean

/** One entry of the SDK server's goods list. */
class GoodsInfo(val goodsId: String = "")
