/*
 * Provides a reusable dialog whose title, message, button labels, single-button mode and up to two
 * labelled input rows are set through chained setters before show(). onCreate inflates the layout,
 * sizes the window, binds the views and wires the listeners once. refreshView copies the stored
 * fields into the views then, and again on every later show(), so setters called between shows
 * take effect on the next show. A companion list shared by all instances tracks shown dialogs:
 * onStart adds to it, the dismiss listener removes from it, and clear() dismisses them all.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils

/**
 * 带标题、消息、输入框和确定/取消按钮的基础对话框
 */
open class BaseDialog(context: Context) : Dialog(context, R.style.CustomDialog) {

    private var title: String? = null
    private var messageSpan: SpannableString? = null
    private var message: String? = null
    private var positive: String? = null
    private var negtive: String? = null
    private var imageResId = -1
    private var inputName1: String? = null
    private var inputName2: String? = null
    private var inputHint1: String? = null
    private var inputHint2: String? = null
    /**
     * When true, refreshView hides the negative button and the divider beside it.
     */
    private var isSingle = false

    fun getMessage(): String? {
        return message
    }

    fun getMessageSpan(): SpannableString? {
        return messageSpan
    }

    fun getTitle(): String? {
        return title
    }

    fun getPositive(): String? {
        return positive
    }

    fun getNegtive(): String? {
        return negtive
    }

    fun getImageResId(): Int {
        return imageResId
    }

    fun getInputName1(): String? {
        return inputName1
    }

    fun getInputName2(): String? {
        return inputName2
    }

    fun getInputHint1(): String? {
        return inputHint1
    }

    fun getInputHint2(): String? {
        return inputHint2
    }

    fun isSingle(): Boolean {
        return isSingle
    }

    /**
     * onCreate runs on the first show() only.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_base_dialog)
        val height = ScreenUtils.getScreenHeight(context)
        val width = ScreenUtils.getScreenWidth(context)
        // Landscape gets half the screen width, for example 1200 px on a 2400x1080 screen, and
        // portrait fills the width; both wrap their content in height.
        val isLand = width > height
        val window = window
        // The decor view gets 16 dp of horizontal padding, so in portrait the dialog sits inset
        // from the screen edges.
        val layoutParams = window?.attributes

        // 设置dialog的宽高为Wrap_Content或精确值
        window?.decorView?.setPadding(
            ScreenUtils.dp2px(context, 16),
            0,
            ScreenUtils.dp2px(context, 16),
            0
        )


        if (isLand) {
            layoutParams?.width = width / 2
            layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        } else {
            layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        window?.attributes = layoutParams

        // This replaces any dismiss listener set before the first show, and a later
        // setOnDismissListener call would replace it, so callers hook dismissal through
        // dismissListener. The removal runs after that callback inside the same runCatching, so an
        // exception from the callback is swallowed.
        this.setOnDismissListener {
            runCatching {
                dismissListener?.invoke()
                dialogManager.remove(this)
            }
        }
        // Outside taps no longer close the dialog, but the back key still can because the dialog
        // stays cancelable.
        this.setCanceledOnTouchOutside(false)
        // initView must run first, because refreshView and initEvent dereference the bound views
        // with !!.
        initView()
        refreshView()
        initEvent()
    }

    /**
     * Runs on every show(), so a dialog shown again after a dismiss is registered in dialogManager
     * again.
     */
    override fun onStart() {
        super.onStart()
        dialogManager.add(this)
    }

    /**
     * Clicks only notify the listener and never dismiss the dialog, so the listener has to call
     * dismiss itself.
     */
    private fun initEvent() {
        positiveBn!!.setOnClickListener {
            onClickBottomListener?.onPositiveClick()
        }
        negtiveBn!!.setOnClickListener {
            onClickBottomListener?.onNegtiveClick()
        }
    }

    /**
     * Runs when the dialog is dismissed, before the dialog is removed from the shared list.
     */
    var dismissListener: (() -> Unit)? = null

    /**
     * An empty title hides the title view. A message is written only when it is non-empty, so
     * clearing it later leaves the old text in place. A non-blank span overrides the plain message
     * and makes its links clickable. Empty button labels fall back to the defaults. Each input row
     * shows only when its name is non-blank, and its "hint" value is put in as editable text
     * rather than as a hint.
     */
    private fun refreshView() {

        if (!TextUtils.isEmpty(title)) {
            titleTv!!.text = title
            titleTv!!.visibility = View.VISIBLE
        } else {
            titleTv!!.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(message)) {
            messageTv!!.text = message
        }

        if (messageSpan != null && !messageSpan!!.isBlank()) {
            messageTv?.movementMethod = LinkMovementMethod.getInstance()
            messageTv?.text = messageSpan
        }

        if (!TextUtils.isEmpty(positive)) {
            positiveBn!!.text = positive
        } else {
            positiveBn!!.text = "确定"
        }

        if (!TextUtils.isEmpty(negtive)) {
            negtiveBn!!.text = negtive
        } else {
            negtiveBn!!.text = "取消"
        }

        if (isSingle) {
            columnLineView!!.visibility = View.GONE
            negtiveBn!!.visibility = View.GONE
        } else {
            negtiveBn!!.visibility = View.VISIBLE
            columnLineView!!.visibility = View.VISIBLE
        }

        if (inputName1.isNullOrBlank()) {
            viewInput1?.visibility = View.GONE
        } else {
            viewInput1?.visibility = View.VISIBLE
            tvInputName1?.text = inputName1
            editText1?.setText(inputHint1)
        }

        if (inputName2.isNullOrBlank()) {
            viewInput2?.visibility = View.GONE
        } else {
            viewInput2?.visibility = View.VISIBLE
            tvInputName2?.text = inputName2
            editText2?.setText(inputHint2)
        }
    }

    /**
     * super.show() must come first: on the first show it runs onCreate, which binds the views that
     * refreshView dereferences.
     */
    override fun show() {
        super.show()
        refreshView()
    }

    private var positiveBn: TextView? = null
    private var negtiveBn: TextView? = null
    private var titleTv: TextView? = null
    private var messageTv: TextView? = null
    private var editText1: EditText? = null
    private var editText2: EditText? = null
    private var viewInput1: LinearLayout? = null
    private var viewInput2: LinearLayout? = null
    private var tvInputName1: TextView? = null
    private var tvInputName2: TextView? = null
    private var onClickBottomListener: OnClickBottomListener? = null
    private var columnLineView: View? = null

    private fun initView() {
        negtiveBn = findViewById(R.id.negtive)
        positiveBn = findViewById(R.id.positive)
        titleTv = findViewById(R.id.title)
        messageTv = findViewById(R.id.message)
        columnLineView = findViewById(R.id.column_line)

        viewInput1 = findViewById(R.id.view_input1)
        viewInput2 = findViewById(R.id.view_input2)
        tvInputName1 = findViewById(R.id.tv_input_name1)
        tvInputName2 = findViewById(R.id.tv_input_name2)

        editText1 = findViewById(R.id.edit_id1)
        editText2 = findViewById(R.id.edit_id2)
    }

    /**
     * Like the other setters, this returns the dialog for chaining; stored values reach the views
     * only at the next show.
     */
    fun setOnClickBottomListener(onClickBottomListener: OnClickBottomListener?): BaseDialog {
        this.onClickBottomListener = onClickBottomListener
        return this
    }

    fun setMessage(message: String?): BaseDialog {
        this.message = message
        return this
    }

    /**
     * The span is kept apart from the plain message and wins over it in refreshView when it is not
     * blank.
     */
    fun setMessage(message: SpannableString): BaseDialog {
        this.messageSpan = message
        return this
    }

    fun setTitle(title: String?): BaseDialog {
        this.title = title
        return this
    }

    fun setPositive(positive: String?): BaseDialog {
        this.positive = positive
        return this
    }

    fun setNegtive(negtive: String?): BaseDialog {
        this.negtive = negtive
        return this
    }

    fun setSingle(single: Boolean): BaseDialog {
        isSingle = single
        return this
    }

    fun setImageResId(imageResId: Int): BaseDialog {
        this.imageResId = imageResId
        return this
    }

    fun setInputName1(value: String?): BaseDialog {
        this.inputName1 = value
        return this
    }

    fun setInputName2(value: String?): BaseDialog {
        this.inputName2 = value
        return this
    }

    fun setInputHint1(value: String?): BaseDialog {
        this.inputHint1 = value
        return this
    }

    fun setInputHint2(value: String?): BaseDialog {
        this.inputHint2 = value
        return this
    }

    /**
     * Returns null until the first show, because the views are bound in onCreate.
     */
    fun getEditText1(): EditText? {
        return this.editText1
    }

    fun getEditText2(): EditText? {
        return this.editText2
    }

    interface OnClickBottomListener {
        /**
         * positive按钮被点击了
         */
        fun onPositiveClick()

        /**
         * negtive按钮被点击了
         */
        fun onNegtiveClick()
    }

    companion object {
        /**
         * A static list shared by every BaseDialog and subclass. clear() dismisses each dialog in
         * it and then empties it.
         */
        private val dialogManager = ArrayList<BaseDialog>()
        fun clear() {
            dialogManager.forEach {
                it.dismiss()
            }
            dialogManager.clear()
        }
    }
}
