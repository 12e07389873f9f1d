package com.nordefen.ringmk.task;

/**
 * Paging state of a listing: the address of the next page, or null on the last one.
 */
public class SearchPage {
  public String mNextLink;
}
