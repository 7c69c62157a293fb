/*
 * Exposes the shared search suggestion provider, unchanged, under a class in this package.
 */
package com.lorberen.miniatlas;

public class SearchSuggestionProvider extends com.obvetra.miniatlas.modeldata.SearchSuggestionProvider 
{
}
