/*
 * Binds top-level comments, each row holding its own nested RecyclerView of replies driven by a
 * fresh DiscussChildAdapter. The row body, the more-replies label and the like count are
 * registered as child click targets, so the host receives those taps through the base adapter's
 * child click listener. Taps on a nested reply go through the interface set with
 * setOnItemClickCommentChildListener. That listener is read at tap time, so it can also be set
 * after rows are bound.
 */
package com.melterio.bbxwj.main.video.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.CommentChild
import com.melterio.bbxwj.entity.CommentGroup
import com.module.lemlin.base.loadCircleImage

class DiscussGroupAdapter :
    BaseQuickAdapter<CommentGroup, BaseViewHolder>(
        R.layout.item_discuss_group
    ) {

    init {
        addChildClickViewIds(
            R.id.clDiscussGroup,
            R.id.tvDiscussGroupMore,
            R.id.tvDiscussGroupGreat
        )
    }

    /**
     * Null until set; reply taps then do nothing.
     */
    private var mOnItemClickCommentChildListener: OnItemClickCommentChildListener? = null

    override fun convert(holder: BaseViewHolder, item: CommentGroup) {
        val rvDiscussChild = holder.getView<RecyclerView>(R.id.rvDiscussGroupBody)
        val discussChildAdapter = DiscussChildAdapter()

        // Show the latest reply when no child list has been loaded yet
        item.latest_child_comment?.let {
            // setCommentChildItem is called on the item itself, so the seeded reply is stored in
            // the model, not only in this adapter.
            if (item.commentChildList.isNullOrEmpty()) {
                item.setCommentChildItem(mutableListOf(it))
            }
        }
        discussChildAdapter.setNewInstance(item.commentChildList)
        // position indexes the nested adapter, so the listener gets the reply's index inside this
        // comment, not the outer row position.
        discussChildAdapter.setOnItemClickListener { _, view, position ->
            mOnItemClickCommentChildListener?.onItemClick(view, position, discussChildAdapter.getItem(position))
        }
        rvDiscussChild.adapter = discussChildAdapter
        // The more label is hidden when child_comments_count equals the loaded reply count, with a
        // null list counting as 0. For example, 5 total with 1 loaded shows "展开5条回复", while 1
        // total with 1 loaded hides it.
        holder
            .setText(R.id.tvDiscussGroupName, item.user.nickname)
            .setText(
                R.id.tvDiscussGroupTime,
                TimeUtils.millis2String(item.createtime * 1000)
            )
            .setText(R.id.tvDiscussGroupContent, item.content)
            .setText(R.id.tvDiscussGroupGreat, item.likes.toString())
            .setText(R.id.tvDiscussGroupMore, "展开${item.child_comments_count}条回复")
            .setGone(
                R.id.tvDiscussGroupMore,
                (item.child_comments_count == item.commentChildList?.size ?: 0)
            )
        loadCircleImage(holder.getView(R.id.ivDiscussGroupAvatar), item.user.avatar)

        // like == 1 picks one icon and any other value picks the other. The bounds are needed
        // because setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws nothing with
        // empty bounds.
        val drawable = if (item.like == 1) {
            context.resources.getDrawable(R.mipmap.ic_17545)
        } else {
            context.resources.getDrawable(R.mipmap.ic_17331)
        }
        drawable.setBounds(
            0, 0, drawable.minimumWidth,
            drawable.minimumHeight
        )
        holder.getView<TextView>(R.id.tvDiscussGroupGreat)
            .setCompoundDrawables(null, drawable, null, null)
    }

    interface OnItemClickCommentChildListener {
        fun onItemClick(view: View, position: Int, commentChild: CommentChild)
    }

    fun setOnItemClickCommentChildListener(listener: OnItemClickCommentChildListener) {
        mOnItemClickCommentChildListener = listener
    }
}
