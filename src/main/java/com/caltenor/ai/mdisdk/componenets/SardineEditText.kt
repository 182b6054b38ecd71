package com.caltenor.ai.mdisdk.componenets

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import com.caltenor.ai.mdisdk.BehaviorTracker
import com.caltenor.ai.mdisdk.R

/**
 * An EditText that tracks itself under its field_name attribute. The activity scan skips it; it
 * registers itself when attached to a window (registerField ignores a repeat).
 */
class SardineEditText : EditText {

  private var fieldName: String? = null

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    readFieldName(context, attrs)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    super(context, attrs, defStyleAttr) {
    readFieldName(context, attrs)
  }

  private fun readFieldName(context: Context, attrs: AttributeSet?) {
    val values = context.obtainStyledAttributes(attrs, R.styleable.SardineEditText)
    fieldName = values.getString(R.styleable.SardineEditText_field_name)
    values.recycle()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Keyed like the scan (the activity's class name), so the field is dropped with its activity.
    val activityName = (context as? Activity)?.javaClass?.name ?: ""
    BehaviorTracker.getInstance().registerField(activityName, fieldName, this)
  }
}
