/*
 * Saved state for a suspended CoroutineSource.read. invokeSuspend stores the resumed result, sets
 * the sign bit of label and calls the static read with the source, a null second argument and
 * itself.
 */
package app.coroutine;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReadContinuation extends ContinuationImpl {
   public Object L$0;
   public CoroutineSource L$1;
   public N5.m_2 L$2;
   public Object result;
   public int label;
   public final CoroutineSource this$0;

   public ReadContinuation(CoroutineSource source, ContinuationImpl completion) {
      super(completion);
      this.this$0 = source;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return CoroutineSource.read(this.this$0, null, this);
   }
}
