package com.example.kickscope_smartphone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, with Robolectric as its host: launches MainActivity against the site that
 * -Dks.base / -Dks.scores name (the stand-in in stubs/), prints what the Start screen shows and
 * writes the window to target/start-screen.png. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.homeList)
        val state = activity.findViewById<TextView>(R.id.homeStateText)
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
            if (list.adapter!!.itemCount > 0 || state.text.startsWith("Keine")) break
            Thread.sleep(25)
        }
        repeat(40) { shadowOf(Looper.getMainLooper()).runToEndOfTasks(); Thread.sleep(25) }   // crest images

        println("== ${com.example.kickscope_smartphone.Config.BASE}")
        if (state.isShown) println(state.text)
        val adapter = list.adapter!!
        for (i in 0 until adapter.itemCount) {
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            println(texts(holder.itemView).joinToString("  |  ") { it.replace("\n", " / ") })
        }

        val root = activity.window.decorView
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        val file = File("target/start-screen.png")
        file.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window: ${file.absolutePath} (${root.width}x${root.height})")
    }
}
