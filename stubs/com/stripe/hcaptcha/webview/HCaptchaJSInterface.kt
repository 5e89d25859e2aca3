// Stand-in for the captcha web view's JavaScript bridge: it reports a token or an error to its listener.
package com.stripe.hcaptcha.webview

import com.stripe.hcaptcha.HCaptchaError

class HCaptchaJSInterface(@JvmField val listener: Listener) {
    interface Listener {
        fun onSuccess(token: String)

        fun onFailure(error: HCaptchaError)
    }

    companion object {
        @JvmStatic
        fun a(i: HCaptchaJSInterface, error: HCaptchaError) = i.listener.onFailure(error)

        @JvmStatic
        fun d(i: HCaptchaJSInterface, token: String) = i.listener.onSuccess(token)
    }
}
