// Stand-in for the captcha library's error type.
package com.stripe.hcaptcha

class HCaptchaError(message: String?) : Exception(message)
