package app.mapscreen

import app.schedule.MapPoint

fun buildWatchFestivalHtml(bearing: Float, distance: String, name: String, time: String, friends: List<FriendLocation>, zoom: Float, accuracy: Float?, isConnected: Boolean, hasLocation: Boolean, statusMessage: String?, compassStyle: CompassStyle): String = TODO()

fun buildWatchMapHtml(listPoints: List<MapPoint>?, friends: List<FriendLocation>?, targetLat: Double?, targetLon: Double?, targetZoom: Float, targetPoint: MapPoint?): String = TODO()
