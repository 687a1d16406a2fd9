/*
 * Saved state for a suspended CoroutineSource.flush. invokeSuspend stores the resumed result, sets
 * the sign bit of label and calls flush on the same source again, passing itself as the
 * continuation.
 */
package app.coroutine;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FlushContinuation extends ContinuationImpl {
   public CoroutineSource L$0;
   public int I$0;
   public Object result;
   public int label;
   public final CoroutineSource this$0;

   public FlushContinuation(CoroutineSource source, ContinuationImpl completion) {
      super(completion);
      this.this$0 = source;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.this$0.flush(this);
   }
}
