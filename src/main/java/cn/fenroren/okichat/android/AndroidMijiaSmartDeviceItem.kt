/*
 * Immutable snapshot of one Mijia smart device. Absent readings stay null, the power siid/piid
 * default to 2 and 1, and the value pair defaults to null.
 */
package cn.fenroren.okichat.android

data class AndroidMijiaSmartDeviceItem(
  val did: String,
  val name: String,
  val model: String,
  val category: String,
  val categoryLabel: String,
  val roomName: String,
  val isOnline: Boolean,
  val isOn: Boolean,
  val brightness: Int? = null,
  val temperature: Int? = null,
  val humidity: Int? = null,
  val curtainPosition: Int? = null,
  val modeLabel: String? = null,
  val iconName: String = "homekit",
  val powerSiid: Int = 2,
  val powerPiid: Int = 1,
  val valueSiid: Int? = null,
  val valuePiid: Int? = null
)
