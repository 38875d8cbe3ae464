/*
 * Attaches a plain-text report to each crash that App Center sends. When the crash SDK asks for
 * attachments, it builds one file, additional_info.txt, from the app version and from the system,
 * display, crash and user info that FlipboardManager reports at that moment.
 */
package app.ui

import flipboard.service.FlipboardManager
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport

internal class AdditionalInfoProvider : AbstractCrashesListener() {
    /**
     * Returns a one-element list, and the report argument is never read.
     */
    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        val manager = FlipboardManager.instance
        return listOf(ErrorAttachmentLog.attachmentWithText(
                "Additional Info: \n\nappVersion: "
                        + manager.buildInfo().versionName()
                        + "\nsystemInfo: "
                        + manager.systemInfo()
                        + "\ndisplayInfo: "
                        + manager.displayInfo()
                        + "\n\ncrashInfo: "
                        + manager.crashInfo()
                        + "\n\nuserInfo: "
                        + manager.userService().userInfo(), "additional_info.txt"))
    }
}
