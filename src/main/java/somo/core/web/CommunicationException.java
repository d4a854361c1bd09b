/*
 * Checked exception, without message or cause, that FileUploader throws on failed server calls.
 */
package somo.core.web;

public class CommunicationException extends Exception {
}
