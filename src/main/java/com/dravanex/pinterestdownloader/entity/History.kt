/*
 * Room row for one download record. id lies outside the constructor, so data-class equals and copy
 * ignore it; zero lets Room assign one on insert.
 */
package com.dravanex.pinterestdownloader.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
data class History(var title:String,var link_post:String,var description:String,var type:Int,var link_pin:String,var downloadTime:Long,var path:String):Serializable {
    @PrimaryKey(autoGenerate = true)
    var id:Int=0

}
