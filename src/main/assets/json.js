// JSON support: Rhino provides JSON.parse and JSON.stringify natively; the scripts need nothing more.
