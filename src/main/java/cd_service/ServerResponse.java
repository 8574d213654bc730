/*
 * A result holder for fetchInfo; unfilled fields stay 0 or empty.
 */
package cd_service;

public class ServerResponse
{
  int code = 0;
  String message = "";
  String name = "";
  String extra = "";
  String data = "";
}
