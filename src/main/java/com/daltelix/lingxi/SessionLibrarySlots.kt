/*
 * Holds the fixed, state-free pieces of the session library screen as ready-made composable
 * lambdas, so each is built once when the object initializes and then reused on every composition.
 * Each entry wraps a single Icon, Text or progress indicator in composableLambdaInstance with its
 * own integer key. It then casts the result to the plain function type a composable lambda has at
 * runtime. Callers pass each entry into a slot parameter whose receiver matches: RowScope, no
 * receiver, or LazyItemScope.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The casts are unchecked because composableLambdaInstance returns ComposableLambda. The extra
 * Composer and Int parameters in each function type are the composer and change flags Compose
 * passes to every composable lambda, so the casts must keep that shape.
 */
@Suppress("UNCHECKED_CAST")
object SessionLibrarySlots {
  /**
   * Passing false as the second argument marks the lambda as untracked, which suits bodies that
   * read no state. Keys here are all distinct, so a new entry should take a fresh one. Screen
   * readers announce the icon's description "返回" (back).
   */
  internal val backIcon: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      154_385_985, false
  ) @Composable { _: RowScope ->
                Icon(Icons.Default.ArrowBack, "返回")
            } as Function3<RowScope, Composer, Int, Unit>

  internal val overviewLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      1_956_521_855, false
  ) @Composable { _: RowScope ->
                Text("概览")
            } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Entries without a receiver fit slots typed as a plain composable lambda, such as titles. The
   * RowScope entries ignore their receiver and need it only to fit row-content slots.
   */
  internal val libraryTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
      587_108_890, false
  ) @Composable {
                Text("资料库")
            } as Function2<Composer, Int, Unit>

  internal val folderLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -2_043_250_704, false
  ) @Composable { _: RowScope ->
                Text("文件夹")
            } as Function3<RowScope, Composer, Int, Unit>

  internal val fileLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      285_729_838, false
  ) @Composable { _: RowScope ->
                Text("文件")
            } as Function3<RowScope, Composer, Int, Unit>

  internal val newLibraryTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1_530_096_055, false
  ) @Composable {
                Text("新建资料库")
            } as Function2<Composer, Int, Unit>

  internal val libraryNameLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1_781_877_864, false
  ) @Composable {
                Text("资料库名称")
            } as Function2<Composer, Int, Unit>

  internal val defaultLibraryLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-1_156_289_875, false) @Composable {
                Text("默认资料库")
            } as Function2<Composer, Int, Unit>

  /**
   * This content description matches newLibraryTitle's text, so screen readers announce the same
   * action.
   */
  internal val newLibraryIcon: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -780_604_423, false
  ) @Composable { _: RowScope ->
                Icon(Icons.Default.Add, "新建资料库")
            } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Cancel, delete and save take a RowScope receiver like the other action labels, so they can go
   * straight into slots whose content is laid out in a row.
   */
  internal val cancelLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -1_665_947_247, false
  ) @Composable { _: RowScope ->
                Text("取消")
            } as Function3<RowScope, Composer, Int, Unit>

  internal val deleteLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      1_635_907_720, false
  ) @Composable { _: RowScope ->
                Text("删除")
            } as Function3<RowScope, Composer, Int, Unit>

  internal val saveLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -520_219_703, false
  ) @Composable { _: RowScope ->
                Text("保存")
            } as Function3<RowScope, Composer, Int, Unit>

  internal val deleteLibraryLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      1_618_620_170, false
  ) @Composable { _: RowScope ->
                Text("删除资料库")
            } as Function3<RowScope, Composer, Int, Unit>

  internal val documentTypeLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      714_177_986, false
  ) @Composable { _: RowScope ->
                Text("资料类型")
            } as Function3<RowScope, Composer, Int, Unit>

  internal val chooseDocumentTypeLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      934_320_289, false
  ) @Composable { _: RowScope ->
                Text("选择待添加的资料类型")
            } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Its LazyItemScope receiver lets it go straight into a lazy list item. The spinner is fixed at
   * 20 dp square and, with no progress passed, spins indefinitely.
   */
  internal val loadingIndicator: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
      -273_840_160, false
  ) @Composable { _: LazyItemScope ->
                CircularProgressIndicator(Modifier.size(20.dp))
            } as Function3<LazyItemScope, Composer, Int, Unit>
}
