/*
 * Keeps three text slots for the workbench connection screen, each wrapped by
 * composableLambdaInstance under its own fixed Int key so a single instance is shared. Each cast
 * exposes the lambda as the plain Function type it is called through: a Composer and an Int, with
 * a RowScope first for unpairLabel. The file-level suppression covers these unchecked generic
 * casts.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Keys must stay distinct within this object. addressLabel and pairingCodeLabel fill plain slots,
 * while unpairLabel needs a RowScope receiver.
 */
@Suppress("UNCHECKED_CAST")
object WorkbenchConnectionSlots {
  internal val addressLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1_809_001_873, false
  ) @Composable {
                Text("工作台地址")
            } as Function2<Composer, Int, Unit>

  internal val pairingCodeLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -923_584_376, false
  ) @Composable {
                Text("配对码或配对信息")
            } as Function2<Composer, Int, Unit>

  internal val unpairLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      234_746_629, false
  ) @Composable { _: RowScope ->
                Text("取消配对")
            } as Function3<RowScope, Composer, Int, Unit>
}
