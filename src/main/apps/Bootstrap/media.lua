-- The media page: a web view whose links can call the page's Lua, images, and a video.
_GA.events = {}

function onCreated(context)
    web:setSchemeHandler('tel', function(view, url) record('scheme ' .. url) end)
    movie.onpreparedtoplay = function(view, ready) record('prepared') end
    movie.onplaybackstate = function(view, state) record(state) end
    movie.onplaybackfinish = function(view, reason) record('finished') end
end

function fromPage(arg) record('lua ' .. arg) end
