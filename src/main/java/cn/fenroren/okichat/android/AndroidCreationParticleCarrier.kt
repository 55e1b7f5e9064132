/*
 * A particle set as 3D points with separately stored x and y extents and a center z.
 */
package cn.fenroren.okichat.android

internal data class AndroidCreationParticleCarrier(
    val points: List<AndroidCreationParticlePoint>,
    val minimumX: Float,
    val maximumX: Float,
    val minimumY: Float,
    val maximumY: Float,
    val centerZ: Float,
)

internal data class AndroidCreationParticlePoint(
    val x: Float,
    val y: Float,
    val z: Float,
)
