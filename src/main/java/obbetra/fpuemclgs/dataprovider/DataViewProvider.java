package obbetra.fpuemclgs.dataprovider;

/**
 * The view side of a page, paired with one data provider by ProviderFactory.
 */
public interface DataViewProvider {
}
