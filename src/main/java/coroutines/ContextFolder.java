/*
 * Two fold operations for coroutine contexts, chosen by mode. One builds a comma-separated
 * description of elements. The other adds one element to an accumulated context.
 * AbstractContextElement.plus passes MERGE_FOLDER to fold, so each added element displaces any
 * element with the same key, and any interceptor element is placed last.
 */
package coroutines;

import functions.BinaryFunction;

import runtime.Checks;
import runtime.LambdaBase;

public final class ContextFolder extends LambdaBase implements BinaryFunction {
    public static final ContextFolder TO_STRING_FOLDER = new ContextFolder(2, 0);
    public static final ContextFolder MERGE_FOLDER = new ContextFolder(2, 1);
    /**
     * 0 selects string building; any other value selects merging.
     */
    public final int mode;

    public ContextFolder(int i, int i2) {
        super(i);
        this.mode = i2;
    }

    @Override // functions.BinaryFunction
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                ContextElement element = (ContextElement) obj2;
                Checks.checkParam(str, "acc");
                Checks.checkParam(element, "element");
                // The first element is written bare and later ones after a comma, so elements A
                // then B give "A, B".
                return str.length() == 0 ? element.toString() : str + ", " + element;
            default:
                CoroutineContext coroutineContext = (CoroutineContext) obj;
                ContextElement addedElement = (ContextElement) obj2;
                CoroutineContext result = addedElement;
                Checks.checkParam(coroutineContext, "acc");
                Checks.checkParam(result, "element");
                // Drops any existing element with the added element's key, so the new one replaces
                // it rather than sitting beside it.
                CoroutineContext minusKey = coroutineContext.minusKey(addedElement.getKey());
                EmptyContext emptyContext = EmptyContext.INSTANCE;
                // If nothing else remains, the added element alone is the result.
                if (minusKey != emptyContext) {
                    // Keep the interceptor as the outermost element.
                    InterceptorKey interceptorKey = InterceptorKey.INSTANCE;
                    InterceptorElement interceptor = (InterceptorElement) minusKey.get(interceptorKey);
                    if (interceptor == null) {
                        result = new CombinedContext(minusKey, addedElement);
                    } else {
                        CoroutineContext minusKey2 = minusKey.minusKey(interceptorKey);
                        if (minusKey2 == emptyContext) {
                            // Only the interceptor was left, so the added element is paired with
                            // it, with the interceptor last.
                            result = new CombinedContext(result, interceptor);
                        } else {
                            // Other elements remain: they and the added element are combined
                            // first, then the interceptor is added outside them.
                            result = new CombinedContext(new CombinedContext(minusKey2, addedElement), interceptor);
                        }
                    }
                }
                return result;
        }
    }
}
