// Stand-in for stripe-android's resource class com.stripe.android.R, of which the app uses one style.
// In the SDK's build, its R class also carries the Material Components styles it depends on, with the
// same resource ids as the app's; here the id is looked up in the app's generated Material R class.
package com.stripe.android

@Suppress("ClassName")
object R {
    object style {
        @JvmField
        val Theme_MaterialComponents_DayNight_DarkActionBar: Int = materialStyle("Theme_MaterialComponents_DayNight_DarkActionBar")

        private fun materialStyle(name: String): Int = try {
            Class.forName("com.google.android.material.R\$style").getField(name).getInt(null)
        } catch (e: ReflectiveOperationException) {
            // A missing Material R class gives 0 here, whereas the SDK's R holds a fixed resource
            // id.
            0
        }
    }
}
