package pl.dormezo.mpp.mp.dao.filter;

/**
 * Narrows the functions and flows picked for an export; this default one lets every one through.
 */
public class FunctionFilter {
}
