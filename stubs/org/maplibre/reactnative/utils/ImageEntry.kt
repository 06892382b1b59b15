// Stand-in for MapLibre React Native's ImageEntry: only a type that DownloadedImage holds.
package org.maplibre.reactnative.utils

class ImageEntry
