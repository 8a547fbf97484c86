package kotlinx.android.synthetic.main.activity_external_content

import android.app.Activity
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar

import br.com.selviren.multishopping.R

/**
 * The views of activity_external_content that ExternalContentActivity reads, in place of the
 * properties Kotlin Android Extensions would generate.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)

val Activity.web_view: WebView get() = findViewById(R.id.web_view)

val Activity.progress_bar: ProgressBar get() = findViewById(R.id.progress_bar)

val Activity.loading_indicator: ProgressBar get() = findViewById(R.id.loading_indicator)
