/*
 * Entry activity that hands its whole UI to the EliminaCodeApp composable.
 */
package com.zentenex.eliminacode

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Base setup must run before setContent attaches the Compose content.
        super.onCreate(savedInstanceState)
        setContent {
            EliminaCodeApp()
        }
    }
}
