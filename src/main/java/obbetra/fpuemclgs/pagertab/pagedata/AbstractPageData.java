package obbetra.fpuemclgs.pagertab.pagedata;

/**
 * Base of the pages that draw their own view instead of a provider list.
 */
public abstract class AbstractPageData extends PageData {
}
