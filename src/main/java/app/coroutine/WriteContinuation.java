/*
 * Saved state for a suspended CoroutineSource.write. invokeSuspend stores the resumed result, sets
 * the sign bit of label and calls the static write with the source and itself.
 */
package app.coroutine;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WriteContinuation extends ContinuationImpl {
   public CoroutineSource L$0;
   public V5.d_2 L$1;
   public Object result;
   public int label;
   public final CoroutineSource this$0;

   public WriteContinuation(CoroutineSource source, ContinuationImpl completion) {
      super(completion);
      this.this$0 = source;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return CoroutineSource.write(this.this$0, this);
   }
}
