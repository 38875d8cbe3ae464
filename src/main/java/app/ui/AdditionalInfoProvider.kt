package app.ui

import flipboard.service.FlipboardManager
import sf.ReportProvider
import tf.Attachment
import vf.CrashReport

internal class AdditionalInfoProvider : ReportProvider() {
    /**
     * Each crash report gets one plain-text attachment, additional_info.txt, holding the app
     * version and the system, display, crash and user info.
     */
    override fun attachments(report: CrashReport): Iterable<Attachment> {
        val f5 = FlipboardManager.instance
        return listOf(Attachment.create(
                "Additional Info: \n\nappVersion: "
                        + f5.buildInfo().versionName()
                        + "\nsystemInfo: "
                        + f5.systemInfo()
                        + "\ndisplayInfo: "
                        + f5.displayInfo()
                        + "\n\ncrashInfo: "
                        + f5.crashInfo()
                        + "\n\nuserInfo: "
                        + f5.userService().userInfo(), "additional_info.txt"))
    }
}
