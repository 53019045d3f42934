package com.welnonex.service.callbacks;

import com.welnonex.service.Category;

import java.util.List;
import java.util.Map;

/**
 * Told of a ring's "group by" categories, or of its contacts filed under each category value.
 */
public interface ICategoryListener {

	void onReceivedCategoriesList(List<Category> categories);

	/**
	 * Category, then group name, then the ids of the group's contacts as decimal strings.
	 */
	void onReceivedCategories(Map<Category, Map<String, List<String>>> categories);
}
