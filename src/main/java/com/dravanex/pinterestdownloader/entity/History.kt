package com.dravanex.pinterestdownloader.entity

import java.io.Serializable

/**
 * id is declared outside the constructor, so equals, hashCode, copy and toString ignore it.
 */
data class History(var title:String,var link_post:String,var description:String,var type:Int,var link_pin:String,var downloadTime:Long,var path:String):Serializable {
    var id:Int=0

}
