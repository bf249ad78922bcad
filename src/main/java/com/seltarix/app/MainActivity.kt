/*
 * Sets up the app's view models and hosts the Compose UI. BackendViewModel is built from the
 * stored API address, and the promotion, auth and profile view models are built on its api and
 * session. Auth and profile are both given the SMS-send state object from one SmsSendViewModel.
 * onCreate passes the UI state, the invite flag and callbacks into PromotionApp. Changing the
 * address clears the session, saves it and relaunches the activity, and onStart re-checks features
 * and the session on every return to the foreground.
 */
package com.seltarix.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.seltarix.app.auth.AuthViewModel
import com.seltarix.app.network.ApiAddressSettings
import com.seltarix.app.network.BackendViewModel
import com.seltarix.app.promotion.PromotionViewModel
import com.seltarix.app.promotion.RemotePromotionRepository
import com.seltarix.app.ui.PromotionApp
import com.seltarix.app.ui.SeltarixTheme
import com.seltarix.app.ui.profile.ProfileViewModel
import okhttp3.HttpUrl

class MainActivity : ComponentActivity() {
    /**
     * Built lazily on first use, with plain HTTP allowed only in debug builds.
     */
    private val apiSettings by lazy {
        ApiAddressSettings(
            preferences = getSharedPreferences("seltarix_api", MODE_PRIVATE),
            allowHttp = BuildConfig.DEBUG,
            defaultAddress = "https://api.staging.example/",
        )
    }
    private val backend: BackendViewModel by viewModels {
        viewModelFactory {
            // apiSettings.url is read only when this initializer runs, so the backend stays bound
            // to the address present at that moment.
            initializer { BackendViewModel.create(apiSettings.url, applicationContext) }
        }
    }
    private val viewModel: PromotionViewModel by viewModels {
        viewModelFactory {
            initializer { PromotionViewModel(RemotePromotionRepository(backend.api)) }
        }
    }
    /**
     * Auth and profile both receive smsSends.state, so this one instance's state is shared between
     * them.
     */
    private val smsSends: SmsSendViewModel by viewModels()
    private val authViewModel: AuthViewModel by viewModels {
        viewModelFactory {
            initializer { AuthViewModel(backend.api, backend.session, smsSends = smsSends.state) }
        }
    }
    private val profileViewModel: ProfileViewModel by viewModels {
        viewModelFactory {
            initializer { ProfileViewModel(backend.api, smsSends.state) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 系统栏采用浅色样式（深色图标）。
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.BLACK),
        )
        // Taken once here so the icon callback below can change the status bar appearance at any
        // later point.
        val systemBarsInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        setContent {
            SeltarixTheme {
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                val inviteEnabled by backend.inviteEnabled.collectAsStateWithLifecycle()
                PromotionApp(
                    state = state,
                    authViewModel = authViewModel,
                    profileViewModel = profileViewModel,
                    api = backend.api,
                    apiSettings = apiSettings,
                    inviteEnabled = inviteEnabled,
                    debugToolsEnabled = resources.getBoolean(R.bool.debug_tools_enabled),
                    onApplyApiAddress = ::applyApiAddress,
                    onRefreshFeatures = backend::refreshFeatures,
                    onInputChanged = viewModel::changeInput,
                    onResolve = viewModel::resolve,
                    onResetInput = viewModel::resetPhase,
                    onApplySystemBarIcons = { lightIcons ->
                        // 需要浅色图标时，状态栏不使用浅色外观。
                        systemBarsInsetsController.isAppearanceLightStatusBars = !lightIcons
                    },
                )
            }
        }
    }

    /**
     * Returns false and does nothing when the resolved address equals the current one. For
     * example, a null target when the current URL is already the default gives false. Otherwise it
     * returns true after scheduling a relaunch.
     */
    private fun applyApiAddress(target: HttpUrl?): Boolean {
        val resolved = target ?: apiSettings.defaultUrl
        if (resolved == apiSettings.url) return false
        // 先清本地会话，再保存新地址并重建 Activity。
        authViewModel.clearLocalSession()
        // Saves target rather than resolved, so a request for the default reaches save as null.
        apiSettings.save(target)
        // BackendViewModel 创建时已绑定地址，换地址后需重建 Activity。
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this activity, together with view models still bound to the old
        // address.
        finish()
        return true
    }

    override fun onStart() {
        super.onStart()
        backend.retryFeaturesIfNeeded()   // 回到前台时按需重新拉取功能开关
        // 回到前台时确认会话是否仍有效。
        authViewModel.confirmSessionOnForeground()
    }
}
