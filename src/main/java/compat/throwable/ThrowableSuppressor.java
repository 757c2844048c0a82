/*
 * Kotlin platform hook that attaches suppressed exceptions with Throwable.addSuppressed when the
 * Android SDK level is at least 19 or cannot be read. Otherwise it leaves the call to the base
 * implementation.
 */
package compat.throwable;

import kotlin.internal.PlatformImplementations;

public class ThrowableSuppressor extends PlatformImplementations {
   @Override
   public void addSuppressed(Throwable cause, Throwable exception) {
      if (isSdkAtLeast(19)) {
         cause.addSuppressed(exception);
      } else {
         super.addSuppressed(cause, exception);
      }

   }

   // an unknown SDK level (not on Android) counts as new enough
   private final boolean isSdkAtLeast(int level) {
      Integer sdkInt = ThrowableSuppressor.SdkVersion.sdkInt;
      return sdkInt == null || sdkInt >= level;
   }

   private static final class SdkVersion {
      /**
       * Computed once, when the nested holder class is first used.
       */
      public static final Integer sdkInt = sdkInt();

      private static final Integer sdkInt() {
         Integer version;
         try {
            // Reflection keeps this loadable where android.os.Build is absent; any failure yields
            // null.
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (value instanceof Integer) {
               version = (Integer) value;
            } else {
               version = null;
            }
         } catch (Throwable e) {
            version = null;
         }
         // Zero or negative levels count as unknown.
         return version != null && version.intValue() > 0 ? version : null;
      }
   }
}
