/*
 * Implements LibraryInterface with three operations: showing a short toast through the caller's
 * Context, keeping a Context in a static field shared by every instance, and returning a fixed
 * version string.
 */
package obbetra.fpuemclgs.jar.lib;

import android.content.Context;
import android.widget.Toast;

import obbetra.fpuemclgs.jar.LibraryInterface;

public class LibraryProvider implements LibraryInterface {

        private static Context sInstance;

        @Override
        public void showAwesomeToast(Context context, String toast) {
            // Display a short Toast using the provided Context
            Toast.makeText(context,toast,Toast.LENGTH_SHORT).show();
        }

        @Override
        public void getInstance(Context base) {
            sInstance=base;
        }

        @Override
        public String getJarVersion() {
            return "jar_version_1.0.1";
        }
}
