package app.ui;

import android.annotation.SuppressLint;

import app.bible.LinkIndex;
import app.reader.DocumentSession;
import app.reader.ReaderApp;

public class ReaderFragment extends UserBaseFragment {

    public static ReaderFragment newInstance()
    {
        return new ReaderFragment();
    }

    @Override
    public int getFragmentId()
    {
        return 1;
    }

    /**
     * The About page: the app's about text.
     */
    @Override
    protected void loadContent()
    {
        DocumentSession session = ((ReaderApp) getAppContext()).getDocumentSession();
        getReaderView().loadHtml(session.getRenderer().renderAboutPage(session.getAboutText(), new LinkIndex()));
    }

    /**
     * Lower-casing with the default locale is accepted here because only the ASCII "tel:" prefix
     * is compared.
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected void handleLink(String url)
    {
        // Links are ignored when the fragment is not attached to an activity.
        if (getActivity() != null)
        {
            if (url.toLowerCase().startsWith("tel:"))
                openPhoneLink(url);
            else
                openExternalLink(url);
        }
    }
}
