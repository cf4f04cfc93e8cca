package dalravex.cardrec;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the host app's package.
 */
class ViewUtil {

    static int getResourseIdByName(String type, String name) {
        Context context = RecCardManager.getInstance().getAppContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
