/*
 * A base response with no fields or methods of its own.
 */
package app.model;

public class PlaceholderResponse extends BaseResponse {
}
