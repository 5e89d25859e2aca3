// Stand-in for the credentials library's Play services provider: its two helpers that report an
// error to the caller's callback.
package androidx.credentials.playservices;

import callbacks.ResultCallback;
import errors.CredentialError;
import kotlin.jvm.internal.Ref;

public final class CredentialProviderPlayServicesImpl {
    public static void $r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I(ResultCallback<Object, Object> callback, Exception e) {
        callback.onError(new CredentialError(e.getMessage()));
    }

    public static void $r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o(ResultCallback<Object, Object> callback, Ref.ObjectRef<?> holder) {
        callback.onError(holder.element);
    }
}
