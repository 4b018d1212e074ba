/*
 * Admin screen that shows every user in the admin session's user list as an HTML page, and can
 * share the same list as a CSV file. Both actions read the list from the session at call time, so
 * each reflects its current contents.
 */
package app.ui;

import java.util.List;

import app.access.AccessPageBuilder;
import app.access.UserList;
import app.drawer.AdminSession;
import app.share.ShareHelper;
import app.util.StringUtils;

public class UsersShareFragment extends UserBaseFragment {

    public static UsersShareFragment newInstance() {
        return new UsersShareFragment();
    }

    //----- Overridden Methods -----

    @Override
    public int getFragmentId() {
        return 20;
    }

    @Override
    public void loadContent() {
        // show administrator the list of users
        AdminSession session = getAppContext().getAdminSession();
        UserList list = session.getUserList();
        AccessPageBuilder builder = new AccessPageBuilder(getBuildSettings());
        String html = builder.buildUserListPage(list);
        getReaderView().loadHtml(html);
    }

    public void shareUsersCsv() {
        AdminSession session = getAppContext().getAdminSession();
        UserList list = session.getUserList();

        AccessPageBuilder builder = new AccessPageBuilder(getBuildSettings());
        List<String> rows = builder.buildCsvRows(list);
        // Rows are joined with CRLF separators, the line ending CSV conventionally uses, and the
        // text is shared under the file name users.csv.
        String csv = StringUtils.join(rows, "\r\n");

        ShareHelper helper = new ShareHelper(getActivity(), getBuildSettings());
        helper.shareFile(localize("Share_Via"), csv, "users.csv");
    }
}
