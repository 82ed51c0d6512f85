/*
 * Turns each print setting returned by the server into a sorted list of visible print blocks and
 * saves the settings in preferences. For each setting with a non-null print_structure, the
 * structure is serialized with Gson and read back as a JSONObject whose keys name the blocks. Each
 * visible block becomes a PrintStyle, and the blocks are sorted by sequence and stored in the
 * setting's list_print_structure. Settings without a print_structure are dropped, and a failed
 * call is only logged.
 */
package com.garrotra.mobilepos.ui.dashboard

import android.util.Log
import com.google.gson.Gson
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.PrintStyle
import com.garrotra.mobilepos.utils.Validators
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FetchPrintSettingsCallback(private val dashboard: Dashboard) :
    Callback<ArrayList<PrintSetting>> {
    override fun onResponse(
        call: Call<ArrayList<PrintSetting>>,
        responseArray: Response<ArrayList<PrintSetting>>
    ) {
        if (responseArray.body() != null) {

            val printSettingData = ArrayList<PrintSetting>()

            // x is the setting's index in the response, and it is also the fallback sequence
            // below.
            for (x in 0 until (responseArray.body()?.size ?: 0)) {
                if (responseArray.body()?.get(x)?.print_structure != null) {
                    // The Gson round trip yields a JSONObject whose keys can be iterated, one per
                    // print block.
                    val s: String = Gson().toJson(responseArray.body()?.get(x)?.print_structure)

                    val iteratorOb = JSONObject(s)

                    val list: MutableList<PrintStyle> = mutableListOf()
                    val iterator = iteratorOb.keys()

                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        // Every block must carry visibility, style, size and alignment. If one is
                        // missing, JSONObject throws a JSONException that is not caught here,
                        // which ends the callback before anything is saved.
                        if (iteratorOb.getJSONObject(key)
                                .getBoolean("visibility")
                        ) {
                            val stylePrint = PrintStyle()
                            stylePrint.key = key
                            // Each optional flag follows one pattern: absent or empty means false,
                            // and any other value is read as a boolean, with the strings "true"
                            // and "false" also accepted.
                            if (iteratorOb.getJSONObject(key).has("separator")) {
                                if (!Validators.isNullOrEmpty(
                                        iteratorOb.getJSONObject(key)
                                            .getString("separator")
                                    )
                                ) {
                                    // Checking getString first avoids calling getBoolean on an
                                    // empty string, which it would reject.
                                    stylePrint.separator = iteratorOb.getJSONObject(key)
                                        .getBoolean("separator")
                                } else {
                                    stylePrint.separator = false
                                }
                            } else {
                                stylePrint.separator = false
                            }

                            if (iteratorOb.getJSONObject(key).has("sequence")) {
                                if (!Validators.isNullOrEmpty(
                                        iteratorOb.getJSONObject(key)
                                            .getString("sequence")
                                    )
                                ) {
                                    // The fallback is the setting index, not the block position.
                                    // In setting 2, every block without a sequence gets 2 and
                                    // sorts among blocks whose explicit sequence is 2.
                                    stylePrint.sequence = iteratorOb.getJSONObject(key)
                                        .getInt("sequence")
                                } else {
                                    stylePrint.sequence = x
                                }
                            } else {
                                stylePrint.sequence = x
                            }

                            // Visibility is always true here, since only visible blocks reach this
                            // point, and key is assigned a second time below.
                            stylePrint.style = iteratorOb.getJSONObject(key)
                                .getString("style")
                            stylePrint.size = iteratorOb.getJSONObject(key)
                                .getString("size")
                            stylePrint.key = key
                            stylePrint.visibility = iteratorOb.getJSONObject(key)
                                .getBoolean("visibility")
                            stylePrint.alignment = iteratorOb.getJSONObject(key)
                                .getString("alignment")

                            if (iteratorOb.getJSONObject(key).has("price")) {
                                if (!Validators.isNullOrEmpty(
                                        iteratorOb.getJSONObject(key)
                                            .getString("price")
                                    )
                                ) {
                                    stylePrint.price = iteratorOb.getJSONObject(key)
                                        .getBoolean("price")
                                } else {
                                    stylePrint.price = false
                                }
                            } else {
                                stylePrint.price = false
                            }

                            if (iteratorOb.getJSONObject(key).has("all_separator")) {
                                if (!Validators.isNullOrEmpty(
                                        iteratorOb.getJSONObject(key)
                                            .getString("all_separator")
                                    )
                                ) {
                                    stylePrint.all_separator = iteratorOb.getJSONObject(key)
                                        .getBoolean("all_separator")
                                } else {
                                    stylePrint.all_separator = false
                                }
                            } else {
                                stylePrint.all_separator = false
                            }

                            if (iteratorOb.getJSONObject(key).has("block_name")) {
                                if (!Validators.isNullOrEmpty(
                                        iteratorOb.getJSONObject(key)
                                            .getString("block_name")
                                    )
                                ) {
                                    stylePrint.block_name = iteratorOb.getJSONObject(key)
                                        .getBoolean("block_name")
                                } else {
                                    stylePrint.block_name = false
                                }
                            } else {
                                stylePrint.block_name = false
                            }


                            list.add(stylePrint)
                        }
                    }

                    // Order the print blocks by their configured sequence
                    val sortedList = list.sortedWith(compareBy { it.sequence })
                    // sortedWith is stable, so blocks with equal sequence keep the order in which
                    // JSONObject returned their keys. The sorted list is written onto the response
                    // object itself.
                    sortedList?.let { responseArray.body()?.get(x)!!.list_print_structure = it }

                    // The saved entry is that same response object, now carrying the sorted
                    // blocks.
                    printSettingData.add(responseArray.body()!![x])
                }
            }

            // An empty body, or one where every print_structure is null, still calls
            // savePrintSetting with an empty list.
            dashboard.myApp.myPreferences.savePrintSetting(printSettingData)
        }
    }

    /**
     * On failure nothing is saved and no UI feedback is shown.
     */
    override fun onFailure(call: Call<ArrayList<PrintSetting>>, t: Throwable) {
        Log.e("Throwable", "ThrowableThrowable " + t.message)
    }
}
