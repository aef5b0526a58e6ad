-- The media page: a web view whose links can call the page's Lua, and images.
_GA.events = {}

function onCreated(context)
    web:setSchemeHandler('tel', function(view, url) record('scheme ' .. url) end)
end

function fromPage(arg) record('lua ' .. arg) end
