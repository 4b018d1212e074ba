package app.ui;

import android.annotation.SuppressLint;

public class ReaderFragment extends UserBaseFragment {

    @Override
    public int getFragmentId()
    {
        return 1;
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
