// Stand-in: the support library's PageTransformer that view-pager-transforms implements, as androidx's.
package android.support.v4.view;

public class ViewPager {

    public interface PageTransformer extends androidx.viewpager.widget.ViewPager.PageTransformer {
    }
}
