package eu.welvavio.androidemu.viewpager;

/**
 * A pager adapter that names its pages for the TitlePageIndicator.
 */
public interface TitleProvider {
	String getTitle(int position);
}
