// Mustache templates: no script renders a template, so nothing is loaded here.
