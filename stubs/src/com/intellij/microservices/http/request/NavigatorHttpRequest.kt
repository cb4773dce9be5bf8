// Stand-in of the host IDE's API.
package com.intellij.microservices.http.request

class NavigatorHttpRequest(url: String, method: String, headers: List<Pair<String, String>>, params: List<Pair<String, String>>)
