/*
 * Shows the comment thread of one video in a bottom-anchored popup and lets the user post a
 * top-level comment, a reply to a comment group, or a reply to a child comment. Callers first call
 * initDiscussView with the video id and then pass each page to setDiscussData. A load-more gesture
 * calls onLoadMore with that id, and the caller answers with another setDiscussData. The text
 * watcher, the reply click handlers and the send button all read and write one shared Content
 * object, so the reply target chosen last is the one onDiscussSend receives. updateDiscussMore and
 * updateDiscussGreat change single rows in place, and resetDiscussView clears the draft.
 */
package com.melterio.bbxwj.popup

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.CommentChild
import com.melterio.bbxwj.entity.CommentGroup
import com.melterio.bbxwj.entity.CommentGroupResponse
import com.melterio.bbxwj.main.video.adapter.DiscussGroupAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import razerdp.basepopup.BasePopupWindow
import razerdp.util.KeyboardUtils

/**
 * onDiscuss receives clicks on any child view of a group row other than its body, onDiscussSend
 * receives the shared Content, and onLoadMore receives the current video id.
 */
class VideoDiscussPopup(
    context: Context,
    val onDiscuss: (View, Int, CommentGroup) -> Unit /*操作功能*/,
    val onDiscussSend: (Content) -> Unit /*发送评论*/,
    val onLoadMore: (Int) -> Unit /*加载更多评论*/,
) :
    BasePopupWindow(context) {
    /**
     * Request body for onDiscussSend. The click handlers here set at most one of at_comment_id and
     * base_comment_id, and both stay null for a top-level comment.
     */
    class Content {
        var video_id: String? = null
        var content: String? = null /*评论内容*/
        var at_comment_id: String? = null /*@留言ID*/
        var base_comment_id: String? = null/*回复评论ID*/
    }

    /**
     * Stays 0 until initDiscussView runs, and is echoed to onLoadMore and into each fresh Content.
     */
    private var mVideoId = 0
    /**
     * Replaced with a new instance, not cleared, in initDiscussView and resetDiscussView, so any
     * earlier reply target is dropped.
     */
    private var mContent = Content()

    /**
     * Input-method adjustment is off, so the keyboard listener below pads the bottom bar itself.
     * The height is divided before it is multiplied: a screen of 2001 px gives 2001 / 4 = 500,
     * then 500 * 3 = 1500.
     */
    init {
        setContentView(onCreateContentView())
        setAdjustInputMethod(false)
        setHeight(ScreenUtils.getAppScreenHeight() / 4 * 3)
        setPopupGravity(Gravity.BOTTOM)
        setAutoShowInputMethod(false)
        setOverlayNavigationBar(false)
        setBackgroundColor(Color.TRANSPARENT)
        setAlignBackground(true)
        setBlurBackgroundEnable(true)
    }


    /**
     * This initializer runs after the init block, so the adapter is only used by the public
     * methods that callers invoke later.
     */
    private val discussGroupAdapter: DiscussGroupAdapter = DiscussGroupAdapter()

    fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_video_discuss)
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)

        contentView.findViewById<ImageView>(R.id.ivVideoDiscussClose).setOnClickListener {
            dismiss()
        }
        // Paging is driven from outside: the caller fetches the next page and must return it
        // through setDiscussData, which ends the loading state.
        contentView.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnLoadMoreListener {
            onLoadMore.invoke(mVideoId)
        }
        contentView.findViewById<ImageView>(R.id.ivVideoDiscussSend).setOnClickListener {
            val content = mContent.content
            // The watcher stores null for empty text, so this check rejects a draft the user has
            // typed and then deleted.
            if (content == null || content.isEmpty()) {
                ToastUtils.showShort("请输入内容")
            } else {
                onDiscussSend.invoke(mContent)
                // Clearing the field runs afterTextChanged, which sets content back to null, while
                // at_comment_id and base_comment_id keep their values.
                contentView.findViewById<EditText>(R.id.etVideoDiscussContent).text.clear()
            }
        }
        contentView.findViewById<EditText>(R.id.etVideoDiscussContent)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // The text is mirrored into the shared Content on every edit, so send never
                    // reads the EditText directly.
                    mContent.content = if (s.isNullOrEmpty()) null else s.toString()
                }
            })
        setOnKeyboardChangeListener(object : KeyboardUtils.OnKeyboardChangeListener {
            override fun onKeyboardChange(rect: Rect?, isKeyboardShown: Boolean) {
                // While the keyboard is up, the keyboard height is added to the bottom padding so
                // the input bar sits above it. For example, an 800 px keyboard with 10dp = 30 px
                // gives a bottom padding of 830 px. This assumes rect is non-null whenever the
                // keyboard is shown.
                if (isKeyboardShown) {
                    contentView.findViewById<LinearLayout>(R.id.llVideoDiscussBottom)
                        .also {
                            it.setBackgroundColor(ColorUtils.getColor(R.color.FF_212121))
                            it.setPadding(
                                0, ConvertUtils.dp2px(10f),
                                0, rect!!.height() + ConvertUtils.dp2px(10f)
                            )
                        }
                    contentView.findViewById<EditText>(R.id.etVideoDiscussContent).maxLines = 3

                } else {
                    contentView.findViewById<LinearLayout>(R.id.llVideoDiscussBottom).also {
                        it.setBackgroundColor(Color.TRANSPARENT)
                        it.setPadding(
                            0, ConvertUtils.dp2px(10f),
                            0, ConvertUtils.dp2px(10f)
                        )
                    }
                    contentView.findViewById<EditText>(R.id.etVideoDiscussContent).maxLines = 1
                }
            }
        })
    }

    /**
     * Moves from one full parent height below into place (Y 1.0 to 0.0) over 300 ms.
     */
    override fun onCreateShowAnimation(width: Int, height: Int): Animation {
        val translateAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
            0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f
        )
        translateAnimation.duration = 300L
        return translateAnimation
    }

    /**
     * The reverse of the show animation: it slides down by one parent height.
     */
    override fun onCreateDismissAnimation(): Animation {
        val translateAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 1.0f
        )
        translateAnimation.duration = 300L
        return translateAnimation
    }

    /**
     * Rebinds the adapter and both click listeners on every call and starts a fresh draft.
     * Pull-to-refresh is turned off so that only load-more paging remains. The loading view stays
     * visible until the first setDiscussData, and the method returns this for chaining.
     */
    fun initDiscussView(videoId: Int): VideoDiscussPopup {
        this.mVideoId = videoId
        mContent = Content()
        mContent.video_id = mVideoId.toString()
        contentView.findViewById<EditText>(R.id.etVideoDiscussContent).text.clear()
        contentView.findViewById<EditText>(R.id.etVideoDiscussContent).hint = "说点什么吧~"
        contentView.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setEnableRefresh(false)
        contentView.findViewById<RecyclerView>(R.id.rvVideoDiscussBody).also {
            // A zero change duration stops setData row updates (likes, child lists) from
            // cross-fading.
            it.itemAnimator?.changeDuration = 0
            discussGroupAdapter.setEmptyView(createViewEmptyLoad()) /*设置空布局*/
            it.adapter = discussGroupAdapter
            discussGroupAdapter.setOnItemChildClickListener { adapter, view, position ->
                val datum = discussGroupAdapter.getItem(position)
                // A tap on the group body targets that group and clears any child target. Every
                // other clickable child view is passed to onDiscuss with its row position.
                if (view.id == R.id.clDiscussGroup) {
                    mContent.at_comment_id = null
                    mContent.base_comment_id = datum.id.toString()
                    contentView.findViewById<EditText>(R.id.etVideoDiscussContent).also {
                        it.text.clear()
                        it.hint = "回复:${datum.user.nickname}"
                        com.blankj.utilcode.util.KeyboardUtils.showSoftInput(it)
                    }
                } else {
                    onDiscuss.invoke(view, position, datum)
                }
            }
            discussGroupAdapter.setOnItemClickCommentChildListener(object :
                DiscussGroupAdapter.OnItemClickCommentChildListener {
                // A tap on a child comment targets that child and clears any group target, which
                // is the opposite of the group handler.
                override fun onItemClick(view: View, position: Int, commentChild: CommentChild) {
                    mContent.at_comment_id = commentChild.id.toString()
                    mContent.base_comment_id = null
                    contentView.findViewById<EditText>(R.id.etVideoDiscussContent).also {
                        it.text.clear()
                        it.hint = "回复:${commentChild.user.nickname}"
                        com.blankj.utilcode.util.KeyboardUtils.showSoftInput(it)
                    }
                }
            })

        }
        return this
    }

    fun setDiscussData(response: CommentGroupResponse) {
        // The load-more spinner is stopped first, even for a refresh or an empty page.
        contentView.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMore()
        val isLoadMore = response.loadMore
        val datum = response.data.data as MutableList<CommentGroup>?
        LogUtils.e("==isLoadMore====$isLoadMore")
        if (datum.isNullOrEmpty()) {
            discussGroupAdapter.setEmptyView(createViewEmptyNull("暂无数据,来抢沙发~")) /*设置空布局*/
        }
        if (isLoadMore) {
            datum?.let { discussGroupAdapter.addData(it) }
        } else {
            discussGroupAdapter.setNewInstance(datum)
        }
        // A page of fewer than 10 items is taken as the last one: the footer is shown and
        // load-more is turned off. A full page of 10 keeps paging on, so if the next page is
        // empty, that page ends it.
        if ((datum?.size ?: 0) < 10) {
            discussGroupAdapter.setFooterView(createViewFooter())
            contentView.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                .setEnableLoadMore(false)
        } else {
            discussGroupAdapter.removeAllFooterView()
            contentView.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                .setEnableLoadMore(true)
        }
    }

    /**
     * Replaces the child list of the group at position and redraws only that row.
     */
    fun updateDiscussMore(position: Int, commentChild: List<CommentChild>) {
        val datum = discussGroupAdapter.getItem(position)
        datum.setCommentChildItem(commentChild.toMutableList())
        discussGroupAdapter.setData(position, datum)
    }

    /**
     * like == 1 adds one to likes, and any other value takes one away. For example, 5 likes
     * becomes 6 with like = 1 and 4 with like = 0.
     */
    fun updateDiscussGreat(position: Int, like: Int) {
        val datum = discussGroupAdapter.getItem(position)
        datum.like = like
        datum.likes = if (like == 1) {
            datum.likes + 1
        } else {
            datum.likes - 1
        }
        discussGroupAdapter.setData(position, datum)
    }

    /**
     * Drops the reply target, restores the default hint and hides the keyboard, leaving mVideoId
     * as it is.
     */
    fun resetDiscussView() {
        mContent = Content()
        mContent.video_id = mVideoId.toString()
        contentView.findViewById<EditText>(R.id.etVideoDiscussContent).text.clear()
        contentView.findViewById<EditText>(R.id.etVideoDiscussContent).hint = "说点什么吧~"
        com.blankj.utilcode.util.KeyboardUtils.hideSoftInput(contentView.findViewById<EditText>(R.id.etVideoDiscussContent))
    }

    /**
     * Text-only empty state: the image is hidden.
     */
    fun createViewEmptyNull(hint: String): View {
        return context.layoutInflater.inflate(R.layout.view_empty_null, null).apply {
            findViewById<ImageView>(R.id.ivEmptyNullImage).visibility = View.GONE
            findViewById<TextView>(R.id.tvEmptyNullHint).text = hint
        }
    }

    /**
     * Placeholder shown until the first page arrives.
     */
    fun createViewEmptyLoad(): View {
        return context.layoutInflater.inflate(R.layout.view_empty_load, null)
    }

    /**
     * A 30dp centered bold label that setDiscussData adds below the list once paging ends.
     */
    fun createViewFooter(hint: String = "没有更多数据"): View {
        return TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ConvertUtils.dp2px(30f)
            )
            gravity = Gravity.CENTER
            textSize = 13f
            text = hint
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#CCCCCC"))
        }
    }

}
