/*
 * Mutable, Serializable set of fields for a video request, which can be filled in step by step
 * because every property has a default.
 */
package com.melterio.bbxwj.entity

import java.io.Serializable

/**
 * title, province and city start as non-null strings, cate_id and type start at zero, and all the
 * other fields start as null.
 */
data class VideoRequest(
    var video_id:String? = null,
    var cate_id:Int = 0,
    var title:String = "",
    var description:String? = null,
    var main_image:String? = null,
    var path:String? = null,
    var province:String = "福建省",
    var city:String = "福州市",
    var type:Int = 0,
    var act:String? = null,
    var adv_title:String? = null,
    var adv_image:String? = null,
    var path_bitmap:String? = null,
    var path_advert:String? = null,
    var path_video:String? = null,
    var action:Int? = null,
) : Serializable{
}
