// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.microservices.http.request

class NavigatorHttpRequest(url: String, method: String, headers: List<Pair<String, String>>, params: List<Pair<String, String>>)
