/*
 * Renders markdown, split by PdfTextBlocks into blocks, onto numbered 595 by 842 point PDF pages,
 * then writes the finished document to a new file through RecordFileStorage.writeAtomically. Each
 * block becomes a StaticLayout. Its lines are drawn in slices that fit above the bottom limit, and
 * a new page starts whenever the remaining lines do not fit. The local helpers share the current
 * page, y cursor and page number. Cancellation is checked before each block, before each slice and
 * before writing, and the PdfDocument is closed on every exit path.
 */
package com.daltelix.lingxi

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.StyleSpan
import java.io.File

object SummaryPdfWriter {
    fun write(target: File, markdown: String, cancelled: () -> Boolean = { false }) {
        // An existing file is never replaced, and blank markdown is rejected before any document
        // is created.
        check(!target.exists()) { "PDF文件已存在，不覆盖历史文件" }
        require(markdown.isNotBlank()) { "没有可生成PDF的内容" }
        val document = PdfDocument()
        var page: PdfDocument.Page? = null
        var y = 40f
        var pageNumber = 0
        // Draws the footer at y=820 and closes the page. Setting page to null makes a second call
        // do nothing, so the extra call in finally cannot finish a page twice.
        fun finishPage() {
            val current = page ?: return
            val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF888888.toInt(); textSize = 9f }
            current.canvas.drawText("灵犀 · $pageNumber", 40f, 820f, numberPaint)
            document.finishPage(current)
            page = null
        }
        fun nextPage() {
            finishPage()
            pageNumber += 1
            page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
            y = 40f
        }
        try {
            nextPage()
            // Gives 515 points of text width: the page width minus 40-point left and right
            // margins.
            val width = 595 - 80
            // Bottom limit for body text, kept above the footer baseline at 820.
            val floor = 796f
            PdfTextBlocks.parse(markdown).forEach { block ->
                check(!cancelled()) { "PDF生成已取消" }
                // Blank blocks draw nothing and only add a 6-point gap.
                if (block.text.isBlank()) {
                    y += 6f
                    return@forEach
                }
                val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.BLACK
                    textSize = when (block.heading) { 1 -> 20f; 2 -> 16f; 3 -> 14f; else -> 12f }
                    typeface = Typeface.create("sans-serif", if (block.heading > 0) Typeface.BOLD else Typeface.NORMAL)
                }
                val rich = SpannableString(block.text)
                // Bold ranges are inclusive, so the exclusive span end is last + 1.
                block.bold.forEach { range ->
                    rich.setSpan(StyleSpan(Typeface.BOLD), range.first, range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                val layout = StaticLayout.Builder.obtain(rich, 0, rich.length, paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(3f, 1.15f).build()
                var line = 0
                while (line < layout.lineCount) {
                    check(!cancelled()) { "PDF生成已取消" }
                    val startTop = layout.getLineTop(line)
                    var endLine = line
                    // Takes as many whole lines as fit below the floor. With y=700, startTop=0 and
                    // line bottoms 20, 40, 60, 80, 100, the check y + bottom <= 796 passes through
                    // bottom 80 and stops with endLine=4.
                    while (endLine < layout.lineCount && y + layout.getLineBottom(endLine) - startTop <= floor) endLine += 1
                    // Not even one line fits on this page, so the same line is retried at the top
                    // of a fresh page.
                    if (endLine == line) { nextPage(); continue }
                    val sliceHeight = layout.getLineBottom(endLine - 1) - startTop
                    requireNotNull(page).canvas.apply {
                        // The clip hides the layout's other lines, and the translation puts line
                        // startTop at the current y.
                        save(); clipRect(40f, y, 555f, y + sliceHeight); translate(40f, y - startTop)
                        layout.draw(this); restore()
                    }
                    y += sliceHeight
                    // Lines remain, so they continue on a new page with y reset to 40.
                    if (endLine < layout.lineCount) nextPage()
                    line = endLine
                }
                y += if (block.heading > 0) 9f else 5f
            }
            // PdfDocument.writeTo requires every started page to be finished first.
            finishPage()
            check(!cancelled()) { "PDF生成已取消" }
            RecordFileStorage.writeAtomically(target) { document.writeTo(it) }
        } finally {
            finishPage()
            document.close()
        }
    }
}
