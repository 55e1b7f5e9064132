/*
 * Holds fixed composable content for one screen: button labels, dialog titles and bodies, field
 * labels, a placeholder and two icons, ready to pass into content parameters. Each value is built
 * once when the object initializes, holds no state and takes no arguments, so it can be reused
 * across recompositions, but any text that changes must be built elsewhere. Values with a RowScope
 * receiver fit content parameters that take one, such as those of Material3 buttons, while plain
 * () -> Unit values fit title, text, label or placeholder parameters. Accent colors come from the
 * shared ExperienceRed and ExperienceBrandOrange values.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$AndroidPhysicalExperienceScreenKt` {
  /**
   * The row fills its container and centers the icon and label together with a 6 dp gap, so in a
   * wide slot the pair stays centered rather than sitting at the start edge.
   */
  internal val `lambda$-1004815730`: @Composable () -> Unit = {
      Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The description is null because the "解除绑定" (unbind) text beside it already names the
        // action for accessibility.
        Icon(
          imageVector = Icons.Filled.Link,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
          tint = ExperienceRed,
        )
        Text(
          text = "解除绑定",
          color = ExperienceRed,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
  }

  internal val `lambda$1330111010`: @Composable RowScope.() -> Unit = {
      Text(
        text = "实体已连 Wi-Fi，直接绑定",
        color = ExperienceBrandOrange,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
      )
  }

  internal val `lambda$83028037`: @Composable () -> Unit = {
      Text("Wi-Fi 名称")
  }

  internal val `lambda$418181604`: @Composable () -> Unit = {
      Text("密码")
  }

  internal val `lambda$1085964037`: @Composable RowScope.() -> Unit = {
      Text(
        text = "识别",
        color = Color.White,
      )
  }

  internal val `lambda$-2111239916`: @Composable RowScope.() -> Unit = {
      Text("取消")
  }

  internal val `lambda$-1400938215`: @Composable () -> Unit = {
      Text(
        text = "手动输入二维码内容",
        fontWeight = FontWeight.Bold,
      )
  }

  /**
   * Shows the expected "OKI:DEVICE:" prefix only as sample text; nothing here checks what the user
   * types.
   */
  internal val `lambda$-859838957`: @Composable () -> Unit = {
      Text("OKI:DEVICE:...")
  }

  internal val `lambda$1983831565`: @Composable RowScope.() -> Unit = {
      Text(
        text = "继续绑定（支持 DIY）",
        color = ExperienceBrandOrange,
        fontWeight = FontWeight.Bold,
      )
  }

  internal val `lambda$792173327`: @Composable RowScope.() -> Unit = {
      Text("慎重取消")
  }

  internal val `lambda$-24502252`: @Composable () -> Unit = {
      Text(
        text = "外观设定不匹配提示",
        fontWeight = FontWeight.Bold,
      )
  }

  /**
   * This red label, the title and body below form the rebind confirmation, whose body warns that
   * client and server progress is cleared back to step 1.
   */
  internal val `lambda$-1770108687`: @Composable RowScope.() -> Unit = {
      Text(
        text = "清空并重新绑定",
        color = ExperienceRed,
        fontWeight = FontWeight.Bold,
      )
  }

  internal val `lambda$396512248`: @Composable () -> Unit = {
      Text(
        text = "确认重新绑定？",
        fontWeight = FontWeight.Bold,
      )
  }

  internal val `lambda$-1022811783`: @Composable () -> Unit = {
      Text("将清空客户端与服务器上的当前绑定进度，返回第 1 步重新扫码绑定。")
  }

  /**
   * Same text as the other "取消" (cancel) values but a separate instance, so editing one leaves the
   * others unchanged.
   */
  internal val `lambda$-313789453`: @Composable RowScope.() -> Unit = {
      Text("取消")
  }

  /**
   * Only displays the 3–8 character rule for the wake word; the range is not enforced here.
   */
  internal val `lambda$1577323578`: @Composable () -> Unit = {
      Text("输入任意 3–8 个汉字自定义唤醒词")
  }

  /**
   * This icon stands alone, so it carries "清空" (clear) as its description, unlike the decorative
   * link icon.
   */
  internal val `lambda$160193759`: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "清空",
        modifier = Modifier.size(18.dp),
      )
  }

  /**
   * Together with the title and body below, makes up the dialog for turning chat sync off.
   */
  internal val `lambda$-919907656`: @Composable RowScope.() -> Unit = {
      Text(
        text = "关闭同步",
        color = ExperienceRed,
        fontWeight = FontWeight.Bold,
      )
  }

  internal val `lambda$-509158470`: @Composable RowScope.() -> Unit = {
      Text("取消")
  }

  internal val `lambda$-1048879425`: @Composable () -> Unit = {
      Text(
        text = "关闭聊天同步？",
        fontWeight = FontWeight.Bold,
      )
  }

  internal val `lambda$1303978816`: @Composable () -> Unit = {
      Text("已共享记录保留，实体继续在本地保存聊天。重新开启时，由你决定是否同步关闭期间两端的聊天；每段只能确认一次。角色与记忆仍会共享。")
  }

  internal val `lambda$-648610511`: @Composable RowScope.() -> Unit = {
      Text("取消")
  }

  internal val `lambda$-1265788262`: @Composable RowScope.() -> Unit = {
      Text(
        text = "完成",
        color = ExperienceBrandOrange,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
      )
  }

  internal val `lambda$1924267058`: @Composable RowScope.() -> Unit = {
      Text(
        text = "同步这段聊天",
        color = Color.White,
        fontWeight = FontWeight.Bold,
      )
  }
}
