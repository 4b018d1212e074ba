package app.ui;

import android.annotation.SuppressLint;

import app.bible.LinkIndex;
import app.reader.DocumentSession;
import app.reader.ReaderApp;
import app.reader.fragments.LinkPopupFragment;
import app.util.StringUtils;

public class ReaderFragment extends UserBaseFragment {

    /**
     * The page's links, as the renderer numbered them: an "R-" link is the reference of that number.
     */
    private LinkIndex linkIndex;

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
        getReaderView().loadHtml(session.getRenderer().renderAboutPage(session.getAboutText(), linkIndex = new LinkIndex()));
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
            else if (StringUtils.normalize(url).startsWith("R-"))
                openReference(Integer.parseInt(StringUtils.normalize(url).substring(2)));
            else
                openExternalLink(url);
        }
    }

    /**
     * A reference of the page (its number in the page's links) opens in the host, as a reference
     * link of a popup does.
     */
    private void openReference(int number)
    {
        DocumentSession session = ((ReaderApp) getAppContext()).getDocumentSession();
        ((LinkPopupFragment.OnPopupLinkListener) getActivity()).onReferenceLink(session.getReader().getPrimaryBook(), linkIndex.getTarget(number), 0);
    }
}
