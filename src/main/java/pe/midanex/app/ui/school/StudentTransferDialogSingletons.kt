/*
 * Holds four composable lambdas, created when the object is first used, so callers can share one
 * instance instead of building new lambdas on each recomposition. Two of them take no receiver,
 * and the other two run in a RowScope.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

object StudentTransferDialogSingletons {
  /**
   * Each lambda is wrapped with a fixed integer key that identifies it to the Compose runtime, and
   * with tracking turned off.
   */
  internal var lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1799291528, false, StudentTransferDialogLambda1)

  internal var lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1295267261, false, StudentTransferDialogLambda2)

  /**
   * This lambda takes a RowScope receiver, so it can only be invoked from content inside a Row
   * scope.
   */
  internal var lambda_3: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2048989897, false, StudentTransferDialogLambda3)

  internal var lambda_4: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-51952668, false, StudentTransferDialogLambda4)
}
