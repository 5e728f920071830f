package dev.cadence.prototype

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val host = ServiceHost()
    private val state get() = BeatService.state.value

    @After fun close() = host.close()

    private fun text(text: String) = compose.onNodeWithText(text)

    private fun click(node: SemanticsNodeInteraction, millis: Long = 100) {
        node.performClick()
        host.run(millis)
        compose.waitForIdle()
    }

    private fun set(bpm: Int) {
        BeatService.command(compose.activity, "set", bpm)
        host.run(40)
        compose.waitForIdle()
    }

    @Test fun launchShowsTheScreenAndStartPauseEndWork() {
        listOf("跑步节拍", "180", "准备提示", "我的节奏", "日常跑 · 180", "提示方式", "木块", "18%", "准备好，就出发").forEach { text(it).assertExists() }
        click(text("▶   开始节拍"), 300)
        text("正在提示").assertExists()
        click(text("Ⅱ   暂停节拍"))
        text("已暂停 · 提示进度已保留").assertExists()
        click(text("结束"))
        text("本次节拍已结束").assertExists()
    }

    @Test fun plusAndMinusStepTheBpmKeepSteppingWhileHeldAndStopAtTheEnds() {
        val plus = compose.onNodeWithContentDescription("步频加一，长按连续调整")
        val minus = compose.onNodeWithContentDescription("步频减一，长按连续调整")
        click(plus)
        assertEquals(181, state.bpm)
        plus.performTouchInput { down(center) }
        repeat(10) { compose.mainClock.advanceTimeBy(100); host.run(20) }
        plus.performTouchInput { up() }
        assertTrue(state.bpm > 185)
        set(299)
        click(plus)
        plus.assertIsNotEnabled()
        set(31)
        click(minus)
        minus.assertIsNotEnabled()
        assertEquals(30, state.bpm)
    }

    @Test fun aTypedBpmIsSetAndAnEmptyOneRefused() {
        click(text("180"))
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        click(text("确定"))
        text("请输入 30–300 之间的整数").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("222")
        click(text("确定"))
        assertEquals(222, state.bpm)
    }

    @Test fun aSavedPresetShowsAsAChipThatSetsItsBpmAndDeleteRemovesIt() {
        click(text("管理"))
        click(text("保存当前步频"))
        text("名称需为 1–16 个字").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("长距离")
        click(text("保存当前步频"))
        click(text("关闭"))
        set(200)
        click(text("长距离 · 180"))
        assertEquals(180, state.bpm)
        click(text("管理"))
        repeat(3) { click(compose.onAllNodesWithText("删除")[0]) }
        assertEquals(emptyList<Preset>(), state.presets)
        text("保存常用步频，下次一键出发").assertExists()
    }

    @Test fun theTimingDialogSwitchesToIntermittent() {
        click(text("持续提示 · 每步"))
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("4")
        click(text("应用时长"))
        text("时长需为 5–300 秒").assertExists()
        click(text("间歇提示"))
        text("间歇 · 提示20秒 / 安静40秒 · 每步").assertExists()
    }

    @Test fun theSoundPickerSetsAndPreviewsASoundUntilTheActivityStops() {
        click(text("五种音色 · 点击选择与试听"))
        click(text("鼓点"))
        assertEquals(PlaybackStatus.PREVIEW, state.status)
        assertEquals(BeatSound.DRUM, state.sound)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        host.run(40)
        assertEquals(PlaybackStatus.READY, state.status)
    }

    @Test fun theLogoOpensHelp() {
        click(text("帮助"))
        text("使用说明").assertExists()
    }
}
